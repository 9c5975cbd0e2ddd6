/*
 * Declares the application class, a plain Application subclass with no added behaviour.
 */
package org.draletra.a100blue

import android.app.Application

class DraletraApp : Application()
