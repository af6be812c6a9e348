/*
 * Declares an empty class with no fields or methods.
 */
package com.torrotix.automata;

public class HanSWAutomata {
}
