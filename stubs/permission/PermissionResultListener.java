// Stand-in (see PermissionHelper): the result of a permission request.
package permission;

import java.util.List;

public interface PermissionResultListener {
    void onGranted(List<String> permissions, boolean allGranted);

    void onDenied(List<String> permissions, boolean never);
}
