// Stand-in (see PermissionHelper): a yes/no answer for a group of permissions.
package permission;

public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
