A wall stands between the squirrels and the trap.
#3 Key 4: climbing.
Select a squirrel and press 4: at the wall it climbs up and over. Each squirrel needs a climb of its own.
