// Stand-in for Google UMP consent: a form error, which the app only receives. Not the real library.
package com.google.android.ump;

public class FormError {
}
