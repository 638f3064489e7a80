// Stand-in for the usage tracker's upload data. Callers here only create it empty, so it has no members.
package com.me.tools.zcutil;

public class ApplicationData {
}
