package com.lantalia.media.filter;

/**
 * A filter the player applies to the decoded audio.
 */
public interface AudioFilter extends Filter {
}
