package com.facebook;

/**
 * Stand-in for Facebook SDK 3.x sign-in (TokenCachingStrategy): the type only; callers pass null.
 */
public abstract class TokenCachingStrategy {
}
