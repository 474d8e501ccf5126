/*
 * Callback that receives whether a page is in the ignore set.
 */
package com.brilevio;

public interface ICheckIgnorePage {
  void isIgnore(boolean flag);
}
