/*
 * Separate activity class that inherits all StarlingActivity behavior unchanged.
 */
package io.github.pelrovia.starling;

public final class GameActivity extends StarlingActivity {}
