package com.elnemex.twitter;

/**
 * Reply of the like/unlike calls; nothing of it is read.
 */
public class Favourite {
}
