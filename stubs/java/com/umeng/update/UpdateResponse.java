// Stand-in for the Umeng update SDK's UpdateResponse: the update a check found. The app reads none
// of it, and the stand-in update check never finds one.
package com.umeng.update;

public class UpdateResponse {
}
