// Stand-in for the Facebook SDK Sharer (a share service, not rebuilt).
package com.facebook.share;

/**
 * Holds the result type of a Facebook share.
 */
public interface Sharer {
    /**
     * A completed share, with the id of the post when the share screen gave one.
     */
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
