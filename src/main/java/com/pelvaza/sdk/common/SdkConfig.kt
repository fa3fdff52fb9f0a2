/*
 * Module config naming the factory class that builds its initializer.
 */
package com.pelvaza.sdk.common

import com.pelvaza.sdk.init.SdkInitializerFactory

interface SdkConfig {
  val initializerClass: Class<out SdkInitializerFactory<*>>
}
