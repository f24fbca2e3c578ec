/*
 * Plain holder pairing a UserTagging, a User and a UserIdentifyView.
 */
package com.bravarel.pojo;

import com.bravarel.view.UserIdentifyView;

public class UserTaggingData {
    public UserTagging userTagging;
    public User user;
    public UserIdentifyView identifyView;
}
