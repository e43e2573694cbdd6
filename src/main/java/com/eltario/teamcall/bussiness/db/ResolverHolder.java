/*
 * Holds the one ContentResolver that every Db class in this package uses.
 */
package com.eltario.teamcall.bussiness.db;

import android.content.ContentResolver;
import android.content.Context;

/**
 * ContentResolver 实例
 */
public class ResolverHolder {
  
  /**
   * Stays null until init is called, which DbInitializer.init does first.
   */
  public static ContentResolver resolver;
  
  public static void init(Context ctx) {
    resolver = ctx.getContentResolver();
  }
}
