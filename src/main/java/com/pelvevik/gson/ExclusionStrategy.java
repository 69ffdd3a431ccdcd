/*
 * Declares two checks: whether a class, or a field given as Gson FieldAttributes, is skipped.
 */
package com.pelvevik.gson;

import com.google.gson.FieldAttributes;

public interface ExclusionStrategy {
   boolean shouldSkipClass(Class<?> clazz);

   boolean shouldSkipField(FieldAttributes field);
}
