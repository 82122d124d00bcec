// Stand-in for the copy/paste mod's Vector3d (host: the_vmod): a parameter type only.
package net.spaceeye.vmod.utils;

public class Vector3d {
}
