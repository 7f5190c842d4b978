/*
 * Declares an abstract type with no members, so subclasses inherit only Object's behaviour.
 */
package com.evrevia.acr.ui.components;

public abstract class ItemViewBase {
}
