/*
 * Empty exchange object handed to each service run call.
 */
package org.lanrovo.nmr.api;

public class Exchange {
}
