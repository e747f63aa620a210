/*
 * Raw ArrayList subtype that declares no members of its own.
 */
package unnamed;

import java.util.ArrayList;

public final class PacketList extends ArrayList {
}
