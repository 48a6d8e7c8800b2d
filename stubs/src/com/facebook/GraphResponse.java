// Stand-in for the real Facebook SDK, kept in stubs/: only what the app calls (it only receives
// one).
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
