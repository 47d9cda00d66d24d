/*
 * Flattens a tree of push settings groups into one string of subscription keys, each key followed
 * by '#'. The work is done by a single shared instance. A queue of groups drives a level-by-level
 * walk, and keys are appended in the order the groups are visited.
 */
package app.push3;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PushSettingsFlattener {
   public static final PushSettingsFlattener INSTANCE = new PushSettingsFlattener();

   private PushSettingsFlattener() {
   }

   // Walks the group tree breadth-first, skipping the sports groups, and joins the keys of enabled tags with '#'.
   public final String joinEnabledTagKeys(PushSettingsGroup rootGroup) {
      // Stays empty for a null root or when no subscription qualifies. With keys a then b the
      // result is "a#b#", so the string always ends in a separator unless it is empty.
      String tagKeys = "";
      if (rootGroup != null) {
         LinkedList queue = new LinkedList();
         queue.add(rootGroup);

         while(!queue.isEmpty()) {
            PushSettingsGroup group = (PushSettingsGroup)queue.remove();
            if (group.getTags() != null) {
               List tags = group.getTags();
               Intrinsics.checkNotNull(tags);

               for(PushSubscription subscription : (List<PushSubscription>)tags) {
                  // The flag tested here is fallbackToAutoSubscribe. A subscription adds its key
                  // only when that flag is set.
                  if (subscription.getFallbackToAutoSubscribe()) {
                     StringBuilder builder = (new StringBuilder()).append(tagKeys);
                     String key = subscription.getKey();
                     tagKeys = builder.append(key).append("#").toString();
                  }
               }
            }

            Intrinsics.checkNotNull(group);
            if (group.getGroups() != null) {
               Map groups = group.getGroups();
               Intrinsics.checkNotNull(groups);

               for(Object groupKeyObject : groups.keySet()) {
                  Intrinsics.checkNotNullExpressionValue(groupKeyObject, "next(...)");
                  String groupKey = (String)groupKeyObject;
                  // Children under the two sports keys are never queued, so neither they nor
                  // anything beneath them adds a key. Other children are visited in the child
                  // map's key iteration order, which therefore sets the key order in the result.
                  if (!Intrinsics.areEqual(groupKey, "sports_teams_group") && !Intrinsics.areEqual(groupKey, "sports_matches_group")) {
                     Map childGroups = group.getGroups();
                     Intrinsics.checkNotNull(childGroups);
                     queue.add(childGroups.get(groupKey));
                  }
               }
            }
         }
      }

      return tagKeys;
   }
}
