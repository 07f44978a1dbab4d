package com.calvetia.ustad.DasadLatif;

// How the audio is played: streamed by the app's own player
enum PlayerType
{
  STREAM
}
