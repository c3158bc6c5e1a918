// Stand-in for tschipp.carryon.common.carry.CarryOnData (the mod's build host): a player's Carry On state; only whether the pickup key is held.
package tschipp.carryon.common.carry;

public class CarryOnData {
    private boolean keyPressed;

    public boolean isKeyPressed() {
        return keyPressed;
    }

    public void setKeyPressed(boolean keyPressed) {
        this.keyPressed = keyPressed;
    }
}
