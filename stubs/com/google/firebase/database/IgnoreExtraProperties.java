// Stand-in for Firebase Realtime Database's @IgnoreExtraProperties (not served here): a marker;
// DataSnapshot.getValue always ignores data fields the target class lacks.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
