// Stand-in for DataFixerUpper's DSL: only the type reference the data fixer is called with.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
