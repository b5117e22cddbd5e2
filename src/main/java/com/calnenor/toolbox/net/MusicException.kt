/*
 * An Exception subclass that carries a message and no cause.
 */
package com.calnenor.toolbox.net

class MusicException(message: String) : Exception(message)
