package com.veltadex.android.core.hotfix;

import com.veltadex.android.core.util.PreferenceStore;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;

import java.io.File;

/**
 * Tinker 打补丁结果。A patch file is named by its hash (HotfixManager.patchFilePath), so once it
 * applies that name is kept as "patch_version" and the same patch is not fetched again.
 */
public class PatchResultService extends DefaultTinkerResultService {

    @Override
    public void onPatchResult(PatchResult result) {
        if (result != null && result.isSuccess && result.rawPatchFilePath != null) {
            PreferenceStore.getInstance().putString("patch_version", new File(result.rawPatchFilePath).getName());
        }
        super.onPatchResult(result);
    }

}
