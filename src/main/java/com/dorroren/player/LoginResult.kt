/*
 * Pairs two strings, ua and info, as one immutable value.
 */
package com.dorroren.player

class LoginResult(val ua: String, val info: String)
