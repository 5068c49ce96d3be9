/*
 * Plain holder: both fields are public, start null and are set directly.
 */
package com.jalbeza.dto;

/**
 * A comment of a chapter: the marker that the verse text refers to, and the comment's text.
 */
public class CommentInfo {

    public String marker;
    public String content;
}
