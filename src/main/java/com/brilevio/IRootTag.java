/*
 * Callback run with a root view's tag once it is known.
 */
package com.brilevio;

public interface IRootTag {
  void dealRootTag(int rootTag);
}
