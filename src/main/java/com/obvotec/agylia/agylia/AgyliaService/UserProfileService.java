/*
 * Reads and writes the signed-in user through the application's Realm store, where the stored
 * sign-in response stands for the session and the profile is kept beside it. Each call asks the
 * store afresh, so nothing is cached here, and isSignedIn, getUsername and getUserUID all read the
 * same stored response.
 */
package com.obvotec.agylia.agylia.AgyliaService;

import com.obvotec.agylia.agylia.AgyliaApplication;
import com.obvotec.agylia.agylia.Data.User.UserProfile;
import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse;

public class UserProfileService {
    private final AgyliaApplication application;

    public UserProfileService(AgyliaApplication application) {
        this.application = application;
    }

    public boolean isSignedIn() {
        return getUserFromRealm() != null;
    }

    public SignInResponse getUserFromRealm() {
        return application.getRealmDB().getSignedInUser();
    }

    public UserProfile getUserProfileFromRealm() {
        return application.getRealmDB().getSavedUser();
    }

    /**
     * This and getUserUID return null while signed out, because no sign-in response is stored
     * then.
     */
    public String getUsername() {
        SignInResponse user = getUserFromRealm();
        return user != null ? user.getUserName() : null;
    }

    public String getUserUID() {
        SignInResponse user = getUserFromRealm();
        return user != null ? user.getUserId() : null;
    }

    public void storeUserSigninResponse(SignInResponse signInResponse) {
        application.getRealmDB().saveUser(signInResponse);
    }

    public void saveUserProfileInfo(UserProfile userProfile) {
        application.getRealmDB().saveUserProfile(userProfile);
    }
}
