// Stand-in for the Facebook Graph API (a sign-in service): the answer to a Graph request.
package com.facebook;

public class GraphResponse {
}
