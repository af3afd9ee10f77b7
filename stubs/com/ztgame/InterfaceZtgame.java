package com.ztgame;

/**
 * Stand-in for the maker's SDK: the shell only constructs it.
 */
public class InterfaceZtgame {
}
