// Stand-in for BlueMap's BlueMapWorld: the world BlueMap keeps for a game level.
package de.bluecolored.bluemap.api;

public record BlueMapWorld(Object level) {
}
