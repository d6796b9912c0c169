/*
 * Maintains groups of equivalent keys, each tied to one mrId and person, and resolves keys through
 * them. merge folds alias pairs into a copy of the prior groups and runs validate before and
 * after, so a key never ends up in two groups. storage and selection look a key up in its group.
 * requireCoverage uses storage to reject chosen keys that are not the storage key of their group.
 */
package com.dalrilio.pulse

object RepresentativeAliases {
    private val keyPattern = Regex("[a-f0-9]{64}")
    private val personPattern = Regex(
        "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"
    )

    fun validate(groups: List<RepresentativeAliasGroup>) {
        require(groups.size <= 500)
        val seen = mutableSetOf<String>()
        groups.forEach { group ->
            require(group.mrId > 0L)
            require(group.person.matches(personPattern))
            require(group.keys.size in 2..32)
            require(group.storageKey in group.keys)
            group.keys.forEach { key ->
                require(key.matches(keyPattern))
                // seen spans every group, so a key shared by two groups fails here.
                require(seen.add(key))
            }
        }
    }

    fun merge(
        prior: List<RepresentativeAliasGroup>,
        aliases: List<RepresentativeAlias>,
    ): List<RepresentativeAliasGroup> {
        validate(prior)
        require(aliases.size <= 500)
        val result = prior.toMutableList()
        aliases.forEach { alias ->
            require(alias.mrId > 0L)
            require(alias.person.matches(personPattern))
            require(alias.oldKey != alias.newKey)
            require(alias.oldKey.matches(keyPattern))
            require(alias.newKey.matches(keyPattern))
            val matches = result.filter {
                alias.oldKey in it.keys || alias.newKey in it.keys
            }
            matches.forEach { require(it.mrId == alias.mrId && it.person == alias.person) { "Different person alias" } }
            // An alias whose oldKey is in group A and whose newKey is in group B fails here
            // instead of joining the two groups.
            require(matches.size <= 1) { "Ambiguous preference stores" }
            // A new group uses oldKey as its storageKey.
            if (matches.isEmpty()) {
                result += RepresentativeAliasGroup(
                    alias.mrId,
                    alias.person,
                    alias.oldKey,
                    setOf(alias.oldKey, alias.newKey),
                )
            } else {
                val index = result.indexOf(matches.single())
                // The existing storageKey is kept, and keys already in the set leave it unchanged.
                result[index] = matches.single().copy(
                    keys = matches.single().keys + alias.oldKey + alias.newKey
                )
            }
        }
        // This second check catches limits the merge can exceed, such as more than 32 keys in a
        // group or more than 500 groups.
        validate(result)
        return result
    }

    /**
     * A key that is in no group resolves to itself, and so does a key found in several groups,
     * because singleOrNull then yields null.
     */
    fun storage(groups: List<RepresentativeAliasGroup>, key: String): String =
        groups.filter { key in it.keys }.singleOrNull()?.storageKey ?: key

    // Every known favorite and other choice key must already be the storage key of its group.
    fun requireCoverage(
        groups: List<RepresentativeAliasGroup>,
        catalogKeys: Set<String>,
        favoriteKeys: Set<String>,
        otherChoiceKeys: Set<String>,
    ) {
        // Keys in neither the catalog nor any group are not checked.
        (favoriteKeys + otherChoiceKeys).intersect(catalogKeys + groups.flatMap { it.keys })
            .forEach { if (storage(groups, it) != it) throw RepresentativeRenameFailure() }
    }

    fun selection(
        groups: List<RepresentativeAliasGroup>,
        key: String?,
        catalog: List<Pair<Long, String>>,
    ): String? {
        if (key == null) return null
        if (catalog.any { it.second == key }) return key
        val group = groups.filter { key in it.keys }.singleOrNull() ?: return null
        // Picks the catalog entry that has the group's mrId and one of the group's keys; no match
        // or several matches give null.
        return catalog.filter { it.first == group.mrId && it.second in group.keys }
            .singleOrNull()?.second
    }
}
