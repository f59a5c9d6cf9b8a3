/*
 * Fixed lookup tables of integer accessibility role ids: which ids count as text, which count as
 * interactive, and the alternate type names each id answers to. All three collections are built
 * once in the static initializer, and each getter hands back that same instance on every call.
 */
package elnonix;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class AccessibilityRoles {
   private static final Set<Integer> TEXT_ROLES;
   /**
    * Unlike the other two tables, this set is not written out in full here; part of its contents
    * comes from TextInputKeys at class initialization.
    */
   private static final Set<Integer> INTERACTIVE_ROLES;
   /**
    * Several ids share an alias list; for example 23, 40 and 41 all map to Switch and Toggle.
    * Lists keep the order they are written in. Some keys, such as 42, 45 and 49 to 53, appear in
    * neither role set.
    */
   private static final Map<Integer, List<String>> ROLE_ALIASES;

   static {
      TEXT_ROLES = SetsKt.setOf(new Integer[]{8, 48});
      // SetsKt.plus returns the union of the listed ids and TextInputKeys.getSpecialKeys(), so any
      // special key id is also treated as interactive; ids present in both collapse to one entry.
      INTERACTIVE_ROLES = SetsKt.plus(SetsKt.setOf(new Integer[]{9, 10, 11, 12, 14, 16, 17, 23, 40, 41, 75}), TextInputKeys.getSpecialKeys());
      ROLE_ALIASES = MapsKt.mapOf(new Pair[]{TuplesKt.to(8, CollectionsKt.listOf(new String[]{"StaticText", "Text"})), TuplesKt.to(9, CollectionsKt.listOf("Button")), TuplesKt.to(11, CollectionsKt.listOf(new String[]{"Button", "Cell", "Item"})), TuplesKt.to(23, CollectionsKt.listOf(new String[]{"Switch", "Toggle"})), TuplesKt.to(40, CollectionsKt.listOf(new String[]{"Switch", "Toggle"})), TuplesKt.to(41, CollectionsKt.listOf(new String[]{"Switch", "Toggle"})), TuplesKt.to(42, CollectionsKt.listOf("Link")), TuplesKt.to(45, CollectionsKt.listOf(new String[]{"SearchField", "Input", "EditText"})), TuplesKt.to(48, CollectionsKt.listOf(new String[]{"StaticText", "Text"})), TuplesKt.to(49, CollectionsKt.listOf(new String[]{"TextField", "Input", "EditText"})), TuplesKt.to(50, CollectionsKt.listOf(new String[]{"SecureTextField", "Input", "EditText"})), TuplesKt.to(51, CollectionsKt.listOf(new String[]{"SearchField", "Input", "EditText"})), TuplesKt.to(52, CollectionsKt.listOf(new String[]{"TextView", "TextField", "Input", "EditText"})), TuplesKt.to(53, CollectionsKt.listOf(new String[]{"TextView", "Input", "EditText"})), TuplesKt.to(75, CollectionsKt.listOf(new String[]{"Cell", "Item"}))});
   }

   public static final Set<Integer> getTextRoles() {
      return TEXT_ROLES;
   }

   public static final Set<Integer> getInteractiveRoles() {
      return INTERACTIVE_ROLES;
   }

   public static final Map<Integer, List<String>> getRoleAliases() {
      return ROLE_ALIASES;
   }
}
