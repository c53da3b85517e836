package com.solvarel.util;

/**
 * A store, as the administration sees it.
 */
public interface Store
{
}
