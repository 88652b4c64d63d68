/*
 * Empty package-private abstract base class that declares no members and no behavior.
 */
package com.elralor.ads;

abstract class AdComponent {

}
