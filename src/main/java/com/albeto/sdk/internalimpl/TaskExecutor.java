/*
 * Final class with no members, so it holds no state.
 */
package com.albeto.sdk.internalimpl;

public final class TaskExecutor {

  }
