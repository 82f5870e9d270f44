/*
 * Supplies a fragment's arguments Bundle on demand as a zero-argument Kotlin function, for
 * NavArgsLazy to call. invoke reads getArguments on each call and throws IllegalStateException
 * naming the fragment when the bundle is null.
 */
package com.camera.in.mycamera.mlkit.video;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ArgumentsInvoker extends Lambda<Bundle> implements Function0<Bundle> {
   public final Fragment fragment;

   public ArgumentsInvoker(Fragment fragment) {
      super(0);
      this.fragment = fragment;
   }

   @Override
   public final Bundle invoke() {
      Bundle arguments = this.fragment.getArguments();
      if (arguments == null) {
         throw new IllegalStateException("Fragment " + this.fragment + " has null arguments");
      } else {
         return arguments;
      }
   }
}
