/*
 * Declares an empty interface that has no methods.
 */
package com.calnolio.compile_superjava._internal;

interface Marker {

}
