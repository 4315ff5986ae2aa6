/*
 * Reply of friendships/show: relationship.source.following says whether the signed-in user follows
 * the target.
 */
package com.elnemex.twitter;

public class RelationshipContainer {

    public Relationship relationship;

    public static class Relationship {
        public Source source;
    }

    public static class Source {
        public boolean following;
    }
}
