// Stand-in for Firebase Auth's UserInfo (not served here): one entry of a user's provider data;
// its provider id is "password" or "google.com".
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
