package com.alnenix.onboard

/** Whether the front and the new side look like the same photo. */
fun samePhotoFrontAndSide(front: ScannedSide, side: ScannedSide): Boolean =
    CardScan.looksSamePhoto(front.file, side.file)

/** Whether the new side and the current back look like the same photo. */
fun samePhotoSideAndBack(side: ScannedSide, currentBack: ScannedSide): Boolean =
    CardScan.looksSamePhoto(side.file, currentBack.file)
