package com.lantalia.media.filter;

/** A filter of the decoded audio. */
public interface AudioFilter extends Filter {
}
