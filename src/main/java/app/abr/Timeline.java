/*
 * Has no members; EMPTY is one shared instance created with the class.
 */
package app.abr;

/**
 * The structure of the media being played; EMPTY where there is none.
 */
public class Timeline {
    public static final Timeline EMPTY = new Timeline();
}
