// Stand-in for cursedfate.init.CursedfateModKeyMappings (the mod's build host): the cursedfate mod's key mappings.
package cursedfate.init;

public class CursedfateModKeyMappings {
}
