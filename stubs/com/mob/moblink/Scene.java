// Stand-in for MobLink (com.mob.moblink), not served: a restored deep-link scene.
package com.mob.moblink;

public class Scene {
}
