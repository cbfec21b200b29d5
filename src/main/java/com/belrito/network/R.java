package com.belrito.network;

public final class R
{  
  private R()
  {
  }
}
