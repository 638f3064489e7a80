// Stand-in for the usage tracker's upload response. Callers here only pass it on, so it has no members.
package com.me.tools.upload;

public class Response {
}
