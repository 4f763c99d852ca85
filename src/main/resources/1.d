A deep gap lies between the squirrels and the trap.
#1 Key 2: a bridge.
Select a squirrel and press 2: at the edge of the gap it lays a bridge across, and the others walk over it.
