/*
 * A plain record of one frame's layout: its name, group and layer, offset, size, origin, mirror,
 * rotation and priority, each set once by the package-private constructor.
 */
package unnamed;

class FrameInfo {

	public String name;
	public byte   group;
	public byte   layer;
	public short  offsetX;
	public short  offsetY;
	public short  frameWidth;
	public short  frameHeight;
	public short  originX;
	public short  originY;
	public byte   mirror;
	public byte rotation;
	public byte priority;
	
	/**
	 * The parameters come in a different order from the fields: offset comes before size and
	 * origin, and mirror follows them.
	 */
	FrameInfo(String name, byte group, byte layer, short offX, short offY, short w, short h, short oX, short oY, byte mirror, byte rotation, byte priority) {
		this.name = name;
		this.group = group;
		this.layer = layer;
		this.mirror = mirror;
		this.frameWidth = w;
		this.frameHeight = h;
		this.originX = oX;
		this.originY = oY;
		this.offsetX = offX;
		this.offsetY = offY;
		this.rotation = rotation;
		this.priority = priority;
	}
}
