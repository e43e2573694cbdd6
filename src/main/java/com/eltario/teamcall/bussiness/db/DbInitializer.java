/*
 * Sets the shared resolver first, then calls DbProvider.openDatabase with the same context.
 */
package com.eltario.teamcall.bussiness.db;

import android.content.Context;

/**
 * 数据库引擎初始化
 */
public final class DbInitializer {
  
  public static void init(Context context) {
    ResolverHolder.init(context);
    DbProvider.openDatabase(context);
  }
}
