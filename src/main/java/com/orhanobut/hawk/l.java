package com.orhanobut.hawk;

/**
 * Key-value storage in which each write, removal or clear reports whether it was persisted.
 */
interface l {

  // stores a value under the key
  <T> boolean a(String key, T value);

  // reads the value stored under the key
  <T> T a(String key);

  // removes the key
  boolean b(String key);

  // whether the key is stored
  boolean c(String key);

  // removes all keys
  boolean a();
}
