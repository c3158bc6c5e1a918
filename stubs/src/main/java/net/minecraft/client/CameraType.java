// Stand-in for net.minecraft.client.CameraType (the mod's build host): the camera's person view.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    // isFirstPerson
    public boolean m_90612_() {
        return this == FIRST_PERSON;
    }
}
