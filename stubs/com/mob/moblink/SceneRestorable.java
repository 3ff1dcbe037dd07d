// Stand-in for MobLink (com.mob.moblink), not served: activities that can restore a deep-link scene.
package com.mob.moblink;

public interface SceneRestorable {
    void onReturnSceneData(Scene scene);
}
