/*
 * Implements l over one private SharedPreferences file named by tag. Writes, removes and clear
 * commit synchronously and return whether the commit succeeded. A read returns the stored string,
 * cast to the caller's type, or null if the key is absent.
 */
package com.orhanobut.hawk;

import android.content.Context;
import android.content.SharedPreferences;

// Storage backed by SharedPreferences; every value is kept as its string form.
final class k implements l {

  private final SharedPreferences a;

  k(Context context, String tag) {
    a = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
  }

  @Override public <T> boolean a(String key, T value) {
    // String.valueOf stores a null value as the text "null".
    return b().putString(key, String.valueOf(value)).commit();
  }

  @SuppressWarnings("unchecked") @Override public <T> T a(String key) {
    return (T) a.getString(key, null);
  }

  @Override public boolean b(String key) {
    return b().remove(key).commit();
  }

  @Override public boolean c(String key) {
    return a.contains(key);
  }

  @Override public boolean a() {
    return b().clear().commit();
  }

  private SharedPreferences.Editor b() {
    return a.edit();
  }
}
