package za.co.weldedor.neroevents.participation;

import java.util.UUID;

/** One credited player's weight in thousandths, used while ranking a table. */
record RankRow(UUID player, long weightMilli) {}
