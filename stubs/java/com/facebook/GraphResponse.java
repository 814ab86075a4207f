// Stand-in for the Facebook SDK GraphResponse (a sign-in service, not rebuilt).
package com.facebook;

/**
 * The answer to a GraphRequest beside its JSON object; the stand-in's answers carry nothing more.
 */
public final class GraphResponse {
    GraphResponse() {
    }
}
