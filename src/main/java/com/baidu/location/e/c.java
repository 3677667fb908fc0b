/*
 * A Callable that, when called, passes its owner, key and list to a.access$3400, then returns the
 * owner's b(true) result.
 */
package com.baidu.location.e;

import java.util.List;
import java.util.concurrent.Callable;

class c implements Callable
{
  final a c;
  final String a_4;
  final List b;

  c(a owner, String key, List list)
  {
    this.c = owner;
    this.a_4 = key;
    this.b = list;
  }

  public String a()
  {
    a.access$3400(this.c, this.a_4, this.b);
    return this.c.b(true);
  }

  @Override
  public Object call()
  {
    return a();
  }
}
