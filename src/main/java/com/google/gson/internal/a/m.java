package com.google.gson.internal.a;

import com.google.gson.r;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class m<T> extends r<T> {
   private final com.google.gson.e a;
   private final r<T> b;
   private final Type c;

   m(com.google.gson.e gson, r<T> delegate, Type type) {
      this.a = gson;
      this.b = delegate;
      this.c = type;
   }

   @Override
   public T b(JsonReader reader) {
      return this.b.b(reader);
   }

   @Override
   public void a(JsonWriter writer, T value) throws IOException {
      r chosen = this.b;
      Type runtimeType = this.a(this.c, value);
      if(runtimeType != this.c) {
         chosen = this.a.a(com.google.gson.b.a.a(runtimeType));
         if(chosen instanceof i.a && !(this.b instanceof i.a)) {
            chosen = this.b;
         }
      }

      chosen.a(writer, value);
   }

   private Type a(Type type, Object value) {
      boolean useRuntimeType = false;
      if(value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class)) {
         useRuntimeType = true;
      }

      return useRuntimeType?value.getClass():type;
   }
}
